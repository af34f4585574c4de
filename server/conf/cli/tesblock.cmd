usage=tesblock [-opr <block|unblock> -tm <taskmanager> [-te <taskengine> [-t <task>]] [-rkey <rkey>] [-prd <prd>]]
role=admin
-opr=opr
-tm=taskmanager
-te=taskengine
-t=task
-rkey=rkey
-prd=prd
