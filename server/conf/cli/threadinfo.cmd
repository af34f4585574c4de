usage=threadinfo [-opr <start|stop|enablelogs|disablelogs>] [-d true] [-reset true]
role=admin
-opr=opr
-d=detailed
-reset=reset
