package com.garrilin.switcher.model
