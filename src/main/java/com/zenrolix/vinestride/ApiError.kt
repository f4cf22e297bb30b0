package com.zenrolix.vinestride

import java.io.IOException

/** Error from the API, carrying a status code and a message. */
class ApiError(val status: Int, message: String) : IOException(message)
