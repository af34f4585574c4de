usage=bq [-o summary] [-c <category> [-sc <subcategory>]]
role=admin,dev
-o=operation
-c=category
-sc=subcategory
