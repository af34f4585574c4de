usage=tesdebug -opr <start|stop> -tm <taskmanager> -te <taskengine> -q <queueid> [-d <durationms>]
role=admin
-opr=opr
-tm=taskmanager
-te=taskengine
-q=queueid
-d=duration
