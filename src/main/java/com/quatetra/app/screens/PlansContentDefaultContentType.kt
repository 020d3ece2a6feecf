package com.quatetra.app.screens
