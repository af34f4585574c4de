usage=tesdrain -tm <taskmanager> -te <taskengine> [-c <count, "-1" all>] [-t <task> | -q <mp|hp|lp|all|n>] [-iso true]
role=admin
-tm=taskmanager
-te=taskengine
-c=drainCount
-t=task
-q=queueid
-iso=isolation
