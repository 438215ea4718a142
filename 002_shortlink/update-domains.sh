#!/bin/sh
# Prints the verified short link domains bound to this machine's address, as served by
# http://__TARGET__/?domains, one a line.
set -e
curl -fsS "http://__TARGET__/?domains"
