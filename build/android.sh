#!/bin/bash
# Run by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aar/{main,test},
# puts their classes on the class paths and makes R and the resource apk with Debian's aapt.
#   build/android.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
root=$1 target=$2 framework=$3
aars=$target/aar
mkdir -p "$aars/x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=() packages=()
for aar in "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  if [ -f "$aars/main/$name.aar" ]; then classes=$target/classes; main=1; else classes=$target/test-classes; main=0; fi
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
    done
  fi
  [ $main = 1 ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
