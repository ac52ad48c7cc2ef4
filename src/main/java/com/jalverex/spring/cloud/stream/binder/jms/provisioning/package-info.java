@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.provisioning;

import org.jspecify.annotations.NullMarked;
