usage=seqtes [-opr <iso|deiso|getthreads|start>] [-tm <taskmanager> -te <taskengine>] [-id <seqid,...>]
role=admin
-opr=opr
-tm=taskmanager
-te=taskengine
-id=id
