package dev.keel.core.sftp
