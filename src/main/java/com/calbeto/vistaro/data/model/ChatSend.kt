package com.calbeto.vistaro.data.model

// {body: "..."}
data class ChatSend(val body: String)
