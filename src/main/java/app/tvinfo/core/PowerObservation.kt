package app.tvinfo.core

enum class PowerObservation { BOOT_OBSERVED, WAKE_OBSERVED, STANDBY_OBSERVED, UNKNOWN }
