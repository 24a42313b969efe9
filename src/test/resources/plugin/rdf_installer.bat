@echo off
REM installs the plugin tables
sqlplus %1/%2@%3 @.\sql\create_plugin.sql
sqlplus %1/%2@%3 @.\sql\create_stl_wkt.sql
sqlplus %1/%2@%3 @.\sql\create_stl_sdo.sql
