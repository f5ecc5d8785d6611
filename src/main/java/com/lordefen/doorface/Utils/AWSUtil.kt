package com.lordefen.doorface.Utils
