#!/usr/bin/env bash
# Gradle's part: puts the AARs' classes on the class path; aapt packs resources and assets, and writes the R classes.
set -eu
cd target
cap=../node_modules/@capacitor
rm -rf assets r && mkdir -p assets r classes
res=(-S $cap/android/capacitor/src/main/res -S $cap/local-notifications/android/src/main/res)
pkgs=com.capacitorjs.plugins.localnotifications
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir && unzip -qo $dir/classes.jar -d classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  [ -f $dir/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' $dir/res/values/values.xml
  [ -d $dir/res ] && res+=(-S $dir/res)
done
cp -r ../src/main/assets/. $cap/android/capacitor/src/main/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A assets -F app.ap_ -J r --custom-package com.getcapacitor.android --extra-packages $pkgs
