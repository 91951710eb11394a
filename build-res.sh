#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# links the app's, Capacitor's and the libraries' resources and assets with Debian's aapt.
set -e
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets
mkdir -p target/aar-x target/assets target/generated-sources/aapt target/classes target/test-classes
cp -r src/main/assets/. $CAP/assets/. target/assets/
# public.xml pins the ids that R.java gives to the app's resources that exist.
mkdir -p target/public/values
{ echo '<resources>'
  awk '/class [a-z]+ \{/ {type = $5} /static int/ {sub(";", "", $6); printf "%s %s %x\n", type, $4, $6}' src/main/java/com/norsato/app/R.java |
  while read type name id; do
    [ $type = style ] && name=${name//_/.}
    if ls src/main/res/$type*/$name.* >/dev/null 2>&1 || grep -qs "<$type name=\"$name\"" src/main/res/values/*.xml; then
      echo "<public type=\"$type\" name=\"$name\" id=\"0x$id\"/>"
    fi
  done
  echo '</resources>'; } > target/public/values/public.xml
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
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S target/public -S src/main/res -S $CAP/res "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -J target/generated-sources/aapt --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
