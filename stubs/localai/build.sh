#!/bin/sh
# Builds the stand-in Local AI engine (the .c files here) with gcc for this machine and places it
# where the app reads its engine: <assets>/<name>.so.bin and manifest.txt, one line per library
# in load order, "<sha256> <size> <name>.so". Run by the Maven build: build.sh JDK BUILD ASSETS.
set -eu
src=$(cd "$(dirname "$0")" && pwd)
jdk=$1 build=$2 assets=$3
mkdir -p "$build" "$assets"
cc() { name=$1; shift; gcc -shared -fPIC -O2 -Wl,-soname,"$name" -o "$build/$name" "$@" -L"$build"; }
cc libggml-base.so "$src/ggml-base.c"
cc libggml.so "$src/ggml.c"
cc libllama.so "$src/llama.c" -lggml -lggml-base
cc libivlyrics_localai.so -I"$jdk/include" -I"$jdk/include/linux" "$src/ivlyrics_localai.c" -lllama
: > "$assets/manifest.txt"
for name in libggml-base.so libggml.so libllama.so libivlyrics_localai.so; do
    cp "$build/$name" "$assets/$name.bin"
    echo "$(sha256sum < "$build/$name" | cut -d' ' -f1) $(wc -c < "$build/$name") $name" >> "$assets/manifest.txt"
done
