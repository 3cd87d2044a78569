package com.calbeto.vistaro.ui.theme

// Lower-case names that the screens use for the same colours and brushes.
val vistaroRed = VistaroRed
val vistaroGold = VistaroGold
val vistaroTeal = VistaroTeal
val vistaroCrimson = VistaroCrimson
val vistaroYellow = VistaroYellow
val vistaroInk = VistaroInk
val vistaroMuted = VistaroMuted
val vistaroTint = VistaroTint
val brandGradient = BrandGradient
val heroGradient = HeroGradient
val goldGradient = GoldGradient
val tealGradient = TealGradient
