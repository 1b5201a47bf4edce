#!/usr/bin/env bash
# Lo llama Maven en generate-sources, desde la raiz del proyecto:
#   1. desempaqueta cada AAR que copio dependency:copy-dependencies (target/aars/<scope>) y deja
#      sus clases en target/classes (compile) o target/test-classes (test);
#   2. compila con Debian's aapt los recursos de la app y de los AAR en target/resources.ap_ y
#      genera las clases R de las bibliotecas (la R de la app es la de src/main/java);
#   3. escribe el test_config.properties con el que Robolectric encuentra manifiesto y recursos.
set -euo pipefail
framework=$1
target=$PWD/target
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in compile test; do
    [ -d "$target/aars/$scope" ] || continue
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$work/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt1 no conoce la forma corta <id name="x"/> ni el atributo android:lStar (API 31).
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    rm -rf "$out/module-info.class" "$out/META-INF/versions" "$out/META-INF/MANIFEST.MF"
done

# aapt1 rechaza foregroundServiceType (API 30): se le da una copia sin ese atributo.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -I "$framework" \
    -S src/main/res "${res_args[@]}" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# La app conserva su R.java escrita a mano, con sus valores.
rm -f "$gen/com/aldato/app/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.aldato.app
PROPS
