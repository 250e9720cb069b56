#!/bin/bash
# Run by Maven before compiling: installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes), links all
# resources with Debian's aapt into target/resources.ap_ and writes each library package's R.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/lib target/gen target/r target/assets && mkdir -p target/classes target/lib target/r target/assets
cp -r src/main/assets/. $cap/assets/. target/assets
res="-S $cap/res" pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=target/lib/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ -d $d/res ] || continue
  res="$res -S $d/res"
  # This aapt takes no <id> in values and its framework has no android:lStar.
  sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' $d/res/values/values.xml 2>/dev/null || true
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r
r=target/r/R.java
# androidx.core still reads ColorStateListItem_android_lStar: it gets the index of lStar.
sed -i "s/^\(.*int ColorStateListItem\)_lStar\( = .*\)$/&\n\1_android_lStar\2/" $r
for p in $pkgs; do
  mkdir -p target/gen/${p//.//}
  sed "s/^package .*;/package $p;/" $r > target/gen/${p//.//}/R.java
done
