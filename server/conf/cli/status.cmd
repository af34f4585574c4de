usage=status [-c <componentname> [-sc <subcomponentname>]]
role=admin,dev
-c=componentname
-sc=subcomponentname
