#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# links the app's, Capacitor's and the libraries' resources and assets with Debian's aapt.
set -e
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets
mkdir -p target/aar-x target/assets target/generated-sources/aapt target/classes target/test-classes
cp -r src/main/assets/. $CAP/assets/. target/assets/
res=() packages=()
for aar in target/aar/*/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  unzip -qqo "$dir/classes.jar" -d $out
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt1 reads an id only as <item type="id">, not as aapt2's <id name="x"/>.
    find "$dir/res" -path '*/values*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -J target/generated-sources/aapt --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
