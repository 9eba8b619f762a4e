#!/bin/sh
# Builds the Go core into target/lib/libgojni.so, and copies gobind's Java runtime (go.*) into src/main/java/go.
set -e
cd "$(dirname "$0")"
out=target/gobind
rm -rf $out src/main/java/go
go run golang.org/x/mobile/cmd/gobind -lang=go,java -outdir=$out ./alveria ./branovo
for f in $out/src/gobind/*_android.[cg]*; do mv "$f" "$(echo "$f" | sed 's/_android\./_jni./')"; done
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
L=/usr/lib/$(gcc -print-multiarch)/android
CGO_CFLAGS="-D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I/usr/include/android -I$J/include -I$J/include/linux" \
CGO_LDFLAGS="-L$L -Wl,-rpath,$L" go build -buildmode=c-shared -o target/lib/libgojni.so ./$out/src/gobind
cp -r $out/java/go src/main/java/
