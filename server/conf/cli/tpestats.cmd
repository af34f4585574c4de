usage=tpestats [-n <poolname part>]
role=admin,dev
-n=tname
