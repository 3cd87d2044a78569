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

// The offers screen's names: brand accent, three text inks from strong to faint, and its header background.
val ForumBrand = VistaroCrimson
val Ink1 = VistaroInk
val Ink2 = VistaroCrimson
val Ink3 = VistaroMuted
val brandBg = VistaroTint
