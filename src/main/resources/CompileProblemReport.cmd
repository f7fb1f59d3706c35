@echo off
rem CompileProblemReport.cmd LOCALPATH SERVER: gathers system information into C:\CROSSUPD\SysInfo.txt
echo CROSS Library problem report> C:\CROSSUPD\SysInfo.txt
echo Library 1.7 folder: %1>> C:\CROSSUPD\SysInfo.txt
echo Server: %2>> C:\CROSSUPD\SysInfo.txt
ver >> C:\CROSSUPD\SysInfo.txt
set >> C:\CROSSUPD\SysInfo.txt
dir %1 >> C:\CROSSUPD\SysInfo.txt
