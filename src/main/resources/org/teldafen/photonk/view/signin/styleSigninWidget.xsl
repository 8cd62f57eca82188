<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- The operand is the session's login status (username, name, type), or nothing for a guest. -->
	<xsl:template match="/">
		<div class="signin">
			<xsl:choose>
				<xsl:when test="username">
					signed in as <xsl:value-of select="name"/> | <a href="/photonk/signin">sign out</a>
				</xsl:when>
				<xsl:otherwise><a href="/photonk/signin">sign in</a></xsl:otherwise>
			</xsl:choose>
		</div>
	</xsl:template>
</xsl:stylesheet>
