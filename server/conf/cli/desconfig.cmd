usage=desconfig -de <engine> [-dt <deferredms>] [-it <intervalms>]
role=admin
-de=de
-dt=dt
-it=it
