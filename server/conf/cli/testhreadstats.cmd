usage=testhreadstats
role=admin,dev
