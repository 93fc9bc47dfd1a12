#!/bin/bash
# Unpacks the classes of the AAR libraries into target/classes, links all resources with aapt and compiles R.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r
S=(); P=()
for f in $T/aar/*.aar; do d=$T/aar/$(basename $f .aar); [ -d $d ] || unzip -qo $f -d $d; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes 
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#<attr name="android:lStar"\s*/>##g' {} +
    find $d/res -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    find $d/res -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    S+=(-S $d/res); P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
find $T/generated-sources/r -name R.java -exec sed -i -E 's#(public static (final )?int ColorStateListItem_lStar ?= ?)([0-9]+);#&\n        public static int ColorStateListItem_android_lStar = \3;#' {} +
# R is compiled here, apart from src/main/java, whose R8 leftovers under androidx/ stand at the same paths
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
