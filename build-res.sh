#!/bin/sh
# Run by Maven (generate-sources). Unpacks the aars that maven-dependency-plugin copied to
# target/aar: their classes go beside the app's (androidx.test's, which Robolectric brings, beside
# the tests'), and Debian's aapt compiles the app's resources with theirs into R.java for every
# package and the resource apk that Robolectric reads.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=""
pkgs=""
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    case ${a##*/} in
        androidx.*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
