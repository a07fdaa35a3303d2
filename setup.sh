#!/usr/bin/env bash
# Installs what the build needs on this machine (Debian, root): aapt, its framework-res.apk, unzip.
set -euo pipefail
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip
