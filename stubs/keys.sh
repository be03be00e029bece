#!/usr/bin/env bash
# Makes the stand-ins' keys and certificates in stubs/keys/ with the JDK's keytool (they are not committed):
#   listener.p12  the HTTPS listener's keystore that the server stand-in serves (password KEYSTORE_PASSWORD)
#   card.p12      the smart card image: a qualified person's certificate, readable without the PIN, its key behind it
#   tsa.p12       the time-stamp server stand-in's key and TSA certificate
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p keys
gen() { # file password alias dname extensions...
    local file=$1 pass=$2 alias=$3 dname=$4; shift 4
    [ -f "keys/$file" ] && return
    keytool -genkeypair -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -storetype PKCS12 -keystore "keys/$file" \
        -storepass "$pass" -alias "$alias" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 -dname "$dname" "$@"
}
gen listener.p12 KEYSTORE_PASSWORD listener "CN=localhost, O=Ornek Kurum" \
    -ext SAN=dns:localhost,dns:local.signer-host.example
# QCStatements (1.3.6.1.5.5.7.1.3) with QcCompliance (0.4.0.1862.1.1)
gen card.p12 '<SMARTCARD_PIN>' imza "CN=Deneme Kullanici, SERIALNUMBER=12345678901, T=Uzman, O=Ornek Kurum, C=TR" \
    -ext KU:critical=digitalSignature,nonRepudiation -ext 1.3.6.1.5.5.7.1.3=300a3008060604008e460101
gen tsa.p12 tsa-keystore tsa "CN=Deneme Zaman Damgasi, O=Ornek Kurum, C=TR" \
    -ext EKU:critical=timeStamping -ext KU:critical=digitalSignature
