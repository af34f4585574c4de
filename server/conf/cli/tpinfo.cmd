usage=tpinfo [-c <iam|iplocation|cassandra|redis|influx|ear>] [-cl <cluster>] [-s <service>]
role=admin,dev
-c=category
-cl=cluster
-s=service
