#!/bin/bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar (test scope: target/aar-test).
# Maven puts no AAR on a class path: each one's classes.jar is unpacked into target/classes
# (target/test-classes), and all res/ are linked with aapt into target/day.apk and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */aar-test/*) c=$t/test-classes;; *) c=$t/classes;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$c"
done

# aapt links against Debian's framework-res.apk (API 29): resource folders for API 30 and up are
# left out, and every android:lStar (API 31) becomes the library attr android_lStar, whose R field
# keeps the name that androidx.core reads (ColorStateListItem_android_lStar).
export r=$t/res; rm -rf "$r" "$t/generated-sources/r"; mkdir -p "$r" "$t/generated-sources/r"
args=(-S src/main/res); pkgs=
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  n=$(basename "$d"); mkdir "$r/$n"; args+=(-S "$r/$n")
  for f in "$d"res/*; do case ${f##*-} in v[3-9][0-9]) ;; *) cp -r "$f" "$r/$n/";; esac; done
done
# This aapt is also older than the resources: expand <macro>s into their @macro/ uses, write
# <id name=> as <item type="id">, percent <dimen>s as fractions, @id/ in layouts as @+id/, and
# drop the format that declare-styleable gives android: attrs.
find "$r" -name '*.xml' -exec perl -0777 -pi -e '
  BEGIN { for (glob "$ENV{r}/*/values/*.xml") { open my $f, "<", $_; local $/; my $x = <$f>;
    $m{$1} = $2 while $x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/\s*<macro name="[^"]*">[^<]*<\/macro>//g; 1 while s/\@macro\/(\w+)/$m{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g; s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout};
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  s/<attr format="[^"]*" name="(android:\w+)"/<attr name="$1"/g;
  s/name="android:lStar"/name="android_lStar" format="float"/g' {} +
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J "$t/generated-sources/r" -F "$t/day.apk"

# Robolectric's binary resource mode finds the linked apk through this file on the test class path.
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dev.privovio.day\n' \
  "$t/day.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
