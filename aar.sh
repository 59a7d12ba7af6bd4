#!/bin/bash
# Run by Maven (antrun, phase initialize) as: aar.sh EXTRA_R_PACKAGES AAR_FILE...
# Puts every AAR's classes into target/classes, links the app's and the AARs' res with aapt 1
# against the API 29 framework into target/app.ap_ (Robolectric reads it, see
# src/test/resources/com/android/tools/test_config.properties) and compiles R for the app,
# for EXTRA_R_PACKAGES (colon-separated) and for every AAR package that has an R.
set -e
[ -x /usr/bin/aapt ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
T=target P=$1; shift
rm -rf $T/aar $T/r $T/classes; mkdir -p $T/classes $T/r $T/aar
S=()
for f; do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f classes.jar 'res/*' AndroidManifest.xml R.txt -d $d 2>/dev/null || [ $? = 11 ]
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt 1 does not know aapt 2's <id name="x"/> shorthand
grep -rl '<id name=' $T/aar | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) --extra-packages $P \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
