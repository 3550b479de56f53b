#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, res for aapt),
# then makes the resource table and R with Debian's aapt.
set -e
cd target
res=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d" classes gen
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages androidx.core:androidx.fragment:com.bumptech.glide
javac -nowarn -d classes $(find gen -name '*.java')
