@echo off
rem prestart.cmd ACCOUNT: makes the CROSSUsers group and adds the account or group to it
net localgroup CROSSUsers /add
net localgroup CROSSUsers %1 /add
