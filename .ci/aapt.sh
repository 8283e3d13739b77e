#!/bin/sh
# Called by the Maven build (antrun, generate-sources); runs Debian's aapt:
#   aapt.sh <aapt dir> <unpacked AARs dir> <R output dir> <framework-res.apk>
# Links src/main/res plus each AAR's res (the filtered copies under <aapt dir>/aar-res)
# against the manifest copy in <aapt dir> into <aapt dir>/resources.ap_, and writes R
# for the app package and for every AAR's package (read from its AndroidManifest.xml).
set -eu
aapt_dir=$1 aars=$2 gen=$3 framework=$4
pkgs=$(for m in "$aars"/*/AndroidManifest.xml; do
         grep -oE -m1 '[[:space:]]package="[^"]*"' "$m" | sed 's/.*package="\(.*\)"/\1/'
       done | sort -u | paste -sd: -)
set --
for r in "$aapt_dir"/aar-res/*/res; do [ -d "$r" ] && set -- "$@" -S "$r"; done
rm -rf "$gen" && mkdir -p "$gen"
exec aapt package -f -m --auto-add-overlay \
  --min-sdk-version 24 --target-sdk-version 35 \
  -M "$aapt_dir/AndroidManifest.xml" -S src/main/res "$@" \
  ${pkgs:+--extra-packages "$pkgs"} \
  -I "$framework" -J "$gen" -F "$aapt_dir/resources.ap_"
