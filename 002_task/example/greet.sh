#!/bin/sh
echo "greet.sh got: $*"
