#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (their classes into target/classes, test-scope ones into target/test-classes),
# builds R and the resource package with aapt, and writes Robolectric's test_config.properties.
set -e
shopt -s nullglob
cd target
mkdir -p classes test-classes/com/android/tools r aar-unpacked
res=() packages=()
for aar in aar/*/*.aar; do
  x=aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$x" && unzip -qo "$aar" -d "$x"
  out=classes; [[ $aar == aar/test/* ]] && out=test-classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do unzip -qo "$jar" -d "$out"; done
  if [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"); fi
done
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" -J r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tordavia.amazingbazar\n' \
  "$manifest" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
