#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar: their classes go into the class output
# folders, and their resources are compiled with the app's own by Debian's aapt, which also
# writes the R classes of the app and of each library package. Last, it makes the self-signed
# certificate of the portal stand-in in stubs/, which the tests' JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for kind in main test; do
    out=$target/classes
    [ $kind = test ] && out=$target/test-classes
    for aar in "$target"/aar/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
[ -f "$target/portal.p12" ] || keytool -genkeypair -noprompt -alias portal -keyalg RSA -validity 3650 \
    -dname CN=www.recharge-host.example -ext SAN=dns:www.recharge-host.example,dns:www.rechargeportal.example,dns:localhost \
    -keystore "$target/portal.p12" -storetype PKCS12 -storepass changeit -keypass changeit
