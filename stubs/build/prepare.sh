#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks each AAR (classes.jar, res, R.txt), makes R for
# the app and for each AAR's package (same ids) and the binary resources Robolectric reads, with
# Debian's aapt, and builds the orbwebm2m stand-in library with gcc.
# Arguments: <AAR folder> <R out> <.ap_ out> <native out> <java home>
set -e
aars=$1 gen=$2 out=$3 native=$4 jhome=$5
res=(-S src/main/res) pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  [ -f "$d/classes.jar" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$gen" "$native"
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out"
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$native/liborbwebm2m.so" stubs/native/orbwebm2m.c
