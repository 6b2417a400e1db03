#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: puts the AARs' classes on the class paths, makes the
# resource APK that Robolectric loads with aapt, and compiles the libraries' R classes.
# Usage: resources.sh <project dir> <framework-res.apk>
set -e
project=$1
framework=$2

unpack() {
  for aar in $(find aars/$1 -name '*.aar'); do
    dir=${aar%.aar}
    mkdir -p $dir $2
    unzip -qo $aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      [ ! -f $jar ] || unzip -qo $jar -d $2
    done
  done
}
unpack main classes
unpack test test-classes

# Only these AARs carry res/; the app's own res comes first, so it wins.
res=""
for lib in appcompat-v7 support-compat coordinatorlayout; do
  res="$res -S $(find aars/main -type d -path "*/$lib-*/res")"
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M $project/src/main/AndroidManifest.xml -S $project/src/main/res $res \
  -I $framework -F resources.ap_ -J r \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout

# The app's R is the committed one; aapt's copy stays out of the compile.
rm -rf r/net
javac -d classes $(find r -name R.java)
