#!/usr/bin/env bash
# Turns the AARs that Maven copied into class files and Android resources, runs Debian's aapt over
# the app's manifest and res/ merged with the AARs' res/ (R.java and the resource package that
# Robolectric loads), and makes the stand-in server's TLS certificate for www.txtguru.in.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
libs="android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview"

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack $target/aars/main $target/classes
unpack $target/aars/test $target/test-classes

res=(-S src/main/res)
for dir in $target/aar/*/res; do
    if [ -n "$(ls -A "$dir")" ]; then res+=(-S "$dir"); fi
done
mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$libs" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J $target/generated-sources/r -F $target/resources.ap_

if [ ! -f $target/stub-trust.p12 ]; then
    keytool -genkeypair -keystore $target/stub-tls.p12 -storepass changeit -alias stub -keyalg RSA \
        -dname CN=www.txtguru.in -ext SAN=dns:www.txtguru.in -validity 3650 2>/dev/null
    keytool -exportcert -keystore $target/stub-tls.p12 -storepass changeit -alias stub -file $target/stub.cer
    keytool -importcert -noprompt -keystore $target/stub-trust.p12 -storepass changeit -alias stub -file $target/stub.cer
fi
