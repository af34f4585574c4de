usage=statsdb -opr <status|statkeys|data|block|unblock|blklist|unblockall|update|statvalue|readqlogthres> [-sk <statkeys>] [-sv <statvalue>] [-time <secs>]
role=admin
-opr=opr
-sk=statkey
-sv=statvalue
-time=time
