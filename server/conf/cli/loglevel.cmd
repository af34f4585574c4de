usage=loglevel -l <level> (-p <package> | -n <classname>)
role=admin
-l=level
-p=package
-n=loggername
