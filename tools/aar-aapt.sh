#!/usr/bin/env bash
# Unpacks each AAR dependency: its classes go to target/classes, its res/ and assets/ to aapt,
# which makes R for the app and for each library package.
set -euo pipefail
out=target/aar
rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res); assets=(-A src/main/assets); pkgs=()
n=0
IFS=: read -ra aars < target/aar.classpath || true
for aar in "${aars[@]}"; do
  n=$((n + 1)); d="$out/$n"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
