#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) once the AARs are in target/aars: puts each AAR's
# classes on the class path (target/classes), and links the app's resources with the AARs' and
# Capacitor's through Debian's aapt into the resource apk that Robolectric reads
# (target/resources.ap_), generating the library packages' R classes (target/r).
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r && mkdir -p $t/classes $t/r
res=(-S src/main/res) pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # aapt1 takes no <id name="x"/> shorthand among values
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S $cap/res -A $cap/assets \
  -I $t/android-all.jar -m -J $t/r --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F $t/resources.ap_
