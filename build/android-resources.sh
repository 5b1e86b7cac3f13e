#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and runs aapt: R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; framework="$1"
rm -rf $t/aar-exploded; mkdir -p $t/aar-exploded $t/classes $t/test-classes $t/generated-sources/r
res=(); packages=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar-exploded/$(basename "$aar" .aar); mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath -m "$OLDPWD/$aar")")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then (cd $out && jar xf "$(realpath -m "$OLDPWD/$j")" && rm -rf META-INF); fi
    done
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf $t/aars
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/generated-sources/r \
  --custom-package com.jalbeza.bible --extra-packages "$extra" -F $t/resources.ap_
