#!/bin/sh
# Build step, run by Maven: unpacks the AARs that the dependency plugin copied, puts their classes
# beside the project's, and (for "main") makes R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")/../target"
top=$PWD
if [ "$1" = test ]; then from=aar-test; to=test-classes; else from=aar; to=classes; fi
mkdir -p "$to"
res=""
packages=""
for aar in "$from"/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=$top/${aar%/*}
    (cd "$dir" && jar xf "$top/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$to" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
rm -rf "$to/META-INF"
[ "$1" = test ] && exit 0
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
