#!/bin/sh
# Stand-in for the Windows command interpreter running fm.bat; the interpreter is not rebuilt.
# Found on PATH when stubs/ comes first, it runs the lines of the fm.bat in the current working
# directory with sh, turning each %% back into %, as the interpreter does.
sed 's/%%/%/g' fm.bat | sh
