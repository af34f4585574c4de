usage=scn
role=admin,dev
