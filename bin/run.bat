@echo off
rem Starts the program on Windows as run.sh does (after "mvn -q -DskipTests package"); the heap
rem size below is the -Xmx line that MemoryConfig rewrites, as it rewrites conf\wrapper.conf.
cd /d "%~dp0.."
set JAVA_OPTS=
set JAVA_OPTS=%JAVA_OPTS% -Xmx2048m
java %JAVA_OPTS% --add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.management/sun.management=ALL-UNNAMED %* -cp "target/classes;target/lib/*" com.adventnet.mfw.Starter
