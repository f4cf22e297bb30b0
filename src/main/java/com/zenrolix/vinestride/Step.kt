package com.zenrolix.vinestride

// The four onboarding steps, in order.
enum class Step { Invite, Profile, Connect, Setup }
