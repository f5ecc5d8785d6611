/*
 * Holds temperature reading fields, with every field stored as a String.
 */
package com.lordefen.doorface.model

data class TemErrorModel(
    val envirTem: String,
    val err: String,
    val errCode: String,
    val temNoCorrect: String,
    val temperature: String
)
