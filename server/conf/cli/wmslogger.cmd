usage=wmslogger -opr <create|delete|gettables> [-days <n>] [-cf <cfname>]
role=admin
-opr=opr
-days=days
-cf=cfname
