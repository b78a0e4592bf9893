#!/bin/sh
# Android build step, run by pom.xml: library classes into classes/, resources and assets into
# app.apk for Robolectric, R classes and Capacitor's sources into gen/.
set -e
cd "$(dirname "$0")"
mkdir -p target/lib target/gen target/classes target/aar
cd target
C=../node_modules/@capacitor/android/capacitor/src/main
[ -e lib/ok ] || for a in activity:activity:1.9.2:aar appcompat:appcompat:1.7.0:aar \
  appcompat:appcompat-resources:1.7.0:aar arch.core:core-runtime:2.2.0:aar \
  coordinatorlayout:coordinatorlayout:1.2.0:aar core:core:1.15.0:aar drawerlayout:drawerlayout:1.0.0:aar \
  fragment:fragment:1.8.4:aar lifecycle:lifecycle-runtime:2.6.2:aar lifecycle:lifecycle-viewmodel:2.6.2:aar \
  lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar savedstate:savedstate:1.2.1:aar \
  vectordrawable:vectordrawable:1.1.0:aar webkit:webkit:1.12.1:aar test:monitor:1.8.0:aar \
  arch.core:core-common:2.2.0 annotation:annotation-jvm:1.8.1 collection:collection-jvm:1.4.2 \
  lifecycle:lifecycle-common:2.6.2 org.apache.cordova:framework:10.1.1:aar org.jetbrains.kotlin:kotlin-stdlib:1.8.22
do
  case $a in org.*) ;; *) a=androidx.$a;; esac
  mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=lib
done
touch lib/ok
S= P=
for f in lib/*.jar; do unzip -qo $f -d classes; done
for f in lib/*.aar; do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  v=$d/res/values/values.xml
  if [ -f $v ]; then
    S="$S -S $d/res"
    # aapt v1 reads neither <id name=".."/> nor core's API 31 attribute android:lStar.
    sed -i 's/<id name=/<item type="id" name=/;/android:lStar/d' $v
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $C/res $S \
  -A ../src/main/assets -A $C/assets -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
cp -r $C/java/. gen
