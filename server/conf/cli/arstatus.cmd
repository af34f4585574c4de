usage=arstatus [-d true] [-m <module>]
role=admin,dev
-d=details
-m=module
