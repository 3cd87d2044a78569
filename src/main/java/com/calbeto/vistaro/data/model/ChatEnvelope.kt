package com.calbeto.vistaro.data.model

// {message: {...}}
data class ChatEnvelope(val message: ChatMessage)
