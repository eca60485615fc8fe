#!/bin/bash
# Builds the stand-in of the native library libsogouupdcore.so (see sogouupdcore.c).
# usage: bash stubs/native/build.sh <outdir>
set -e
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libsogouupdcore.so" "$here/sogouupdcore.c"
